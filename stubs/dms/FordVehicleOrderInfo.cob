# Stand-in des ACUCOBOL-Objekts FordVehicleOrderInfo.cob (siehe FordCobolPrograms)
version=1
