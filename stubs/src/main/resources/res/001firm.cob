# Stand-in des mitgelieferten ACUCOBOL-Objekts 001firm.cob (siehe LocalACUCobolRuntime)
version=1
