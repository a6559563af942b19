# Stand-in des ACUCOBOL-Objekts createNetconnectFile.cob (siehe DmsCobolPrograms)
version=1
