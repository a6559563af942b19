# Stand-in des ACUCOBOL-Objekts genericRequest.cob (siehe LocalACUCobolRuntime)
version=1
