# Stand-in des ACUCOBOL-Objekts changeContactPerson.cob (siehe MirrorCobolPrograms)
version=1
