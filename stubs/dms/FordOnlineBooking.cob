# Stand-in des ACUCOBOL-Objekts FordOnlineBooking.cob (siehe FordCobolPrograms)
version=1
