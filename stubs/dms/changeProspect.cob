# Stand-in des ACUCOBOL-Objekts changeProspect.cob (siehe MirrorCobolPrograms)
version=3
