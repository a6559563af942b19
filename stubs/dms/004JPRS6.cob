# Stand-in des ACUCOBOL-Objekts 004JPRS6.cob (siehe DmsCobolPrograms)
version=1
