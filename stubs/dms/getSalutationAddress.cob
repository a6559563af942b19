# Stand-in des ACUCOBOL-Objekts getSalutationAddress.cob (siehe MirrorCobolPrograms)
version=1
