# Stand-in des ACUCOBOL-Objekts deleteContactPerson.cob (siehe MirrorCobolPrograms)
version=1
