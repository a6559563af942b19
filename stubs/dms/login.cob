# Stand-in des ACUCOBOL-Objekts login.cob (siehe DmsCobolPrograms)
version=1
