# Stand-in des ACUCOBOL-Objekts GetGeburtstage.cob (siehe DmsCobolPrograms)
version=1
