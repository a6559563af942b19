# Stand-in des ACUCOBOL-Objekts 003JPRS6.cob (siehe DmsCobolPrograms)
version=1
