# Stand-in des mitgelieferten ACUCOBOL-Objekts 001auth.cob (siehe LocalACUCobolRuntime)
version=1
