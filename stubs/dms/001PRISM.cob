# Stand-in des ACUCOBOL-Objekts 001PRISM.cob (siehe DmsCobolPrograms)
version=4
