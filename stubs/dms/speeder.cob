# Stand-in des ACUCOBOL-Objekts speeder.cob (siehe PsaCobolPrograms)
version=2
