# Stand-in des ACUCOBOL-Objekts GetTermine.cob (siehe DmsCobolPrograms)
version=1
