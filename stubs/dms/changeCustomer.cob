# Stand-in des ACUCOBOL-Objekts changeCustomer.cob (siehe MirrorCobolPrograms)
version=3
