# Stand-in des ACUCOBOL-Objekts createNewContactPerson.cob (siehe MirrorCobolPrograms)
version=1
