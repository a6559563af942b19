# Stand-in des ACUCOBOL-Objekts getCustomers.cob (siehe MirrorCobolPrograms)
version=5
