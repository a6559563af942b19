# Stand-in des ACUCOBOL-Objekts 001efar6.cob (siehe ToyotaHyundaiCobolPrograms)
version=1
