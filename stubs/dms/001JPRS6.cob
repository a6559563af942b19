# Stand-in des ACUCOBOL-Objekts 001JPRS6.cob (siehe DmsCobolPrograms)
version=1
