# Stand-in des ACUCOBOL-Objekts getSalutationLetter.cob (siehe MirrorCobolPrograms)
version=1
