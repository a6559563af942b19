# Stand-in des ACUCOBOL-Objekts getCustomerVehicles.cob (siehe MirrorCobolPrograms)
version=3
