# Stand-in des ACUCOBOL-Objekts nachfrei.cob (siehe LocalACUCobolRuntime)
version=1
