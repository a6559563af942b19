# Stand-in des ACUCOBOL-Objekts getAppointments.cob (siehe MirrorCobolPrograms)
version=1
