# Stand-in des ACUCOBOL-Objekts 001chdir.cob (siehe LocalACUCobolRuntime)
version=1
