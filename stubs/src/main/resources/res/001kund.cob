# Stand-in des mitgelieferten ACUCOBOL-Objekts 001kund.cob (siehe LocalACUCobolRuntime)
version=1
