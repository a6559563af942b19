# Stand-in des ACUCOBOL-Objekts getDeletedRecords.cob (siehe MirrorCobolPrograms)
version=2
