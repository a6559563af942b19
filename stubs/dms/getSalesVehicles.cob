# Stand-in des ACUCOBOL-Objekts getSalesVehicles.cob (siehe MirrorCobolPrograms)
version=3
