# Stand-in des ACUCOBOL-Objekts logout.cob (siehe DmsCobolPrograms)
version=1
