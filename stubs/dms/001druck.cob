# Stand-in des ACUCOBOL-Objekts 001druck.cob (siehe DmsCobolPrograms)
version=1
