# Stand-in des ACUCOBOL-Objekts getProspects.cob (siehe MirrorCobolPrograms)
version=3
