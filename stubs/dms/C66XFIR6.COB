# Stand-in des ACUCOBOL-Objekts C66XFIR6.COB (siehe DmsCobolPrograms)
version=1
