# Stand-in des ACUCOBOL-Objekts getHersteller.cob (siehe DmsCobolPrograms)
version=1
