# Stand-in des ACUCOBOL-Objekts createCustomer.cob (siehe MirrorCobolPrograms)
version=1
