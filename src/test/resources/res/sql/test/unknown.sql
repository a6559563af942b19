SELECT * FROM {tbl:nothing}
