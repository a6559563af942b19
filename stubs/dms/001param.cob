# Stand-in des ACUCOBOL-Objekts 001param.cob (siehe DmsCobolPrograms)
version=1
