# Stand-in des ACUCOBOL-Objekts 002JPRS6.cob (siehe DmsCobolPrograms)
version=1
