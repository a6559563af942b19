# Stand-in des ACUCOBOL-Objekts insertsmslog.cob (siehe DmsCobolPrograms)
version=1
