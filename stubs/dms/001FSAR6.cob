# Stand-in des ACUCOBOL-Objekts 001FSAR6.cob (siehe FordCobolPrograms)
version=1
