# Stand-in des ACUCOBOL-Objekts getContactPersons.cob (siehe MirrorCobolPrograms)
version=1
