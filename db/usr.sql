-- The usr database of a tenant: the values that renaming a dictionary item renames too.

create table tbr_geslikgoo (
	c_goo varchar(100)
);

create table tb_dfttrk (
	c_gestyp varchar(100),
	c_geslev varchar(100)
);
