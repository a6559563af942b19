# Stand-in des ACUCOBOL-Objekts 001OWSR6.cob (siehe OWSCobolPrograms)
version=1
