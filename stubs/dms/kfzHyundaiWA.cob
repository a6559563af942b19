# Stand-in des ACUCOBOL-Objekts kfzHyundaiWA.cob (siehe ToyotaHyundaiCobolPrograms)
version=1
