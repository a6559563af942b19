# Stand-in des ACUCOBOL-Objekts GetPersonal.cob (siehe MirrorCobolPrograms)
version=2
