# Stand-in des ACUCOBOL-Objekts getInvoices.cob (siehe MirrorCobolPrograms)
version=2
