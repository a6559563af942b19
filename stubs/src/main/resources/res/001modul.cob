# Stand-in des mitgelieferten ACUCOBOL-Objekts 001modul.cob (siehe LocalACUCobolRuntime)
version=1
