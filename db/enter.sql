-- The enter database of a tenant: the code dictionaries, and the procedures that
-- CdsSesEJBBean calls with {call ...}, as functions that return the rows it reads.

create table ts_cdslst (
	c_id varchar(20) primary key,
	c_nam varchar(100),
	c_typ varchar(10),
	c_mnt varchar(1),
	c_codlen numeric,
	c_namlen numeric,
	c_dsc varchar(200)
);

create table ts_cdsdtl (
	c_cdslst_id varchar(20),
	c_cod varchar(20),
	c_nam varchar(100),
	c_memcod varchar(20),
	c_slfdef varchar(200),
	c_order integer,
	c_dft varchar(1),
	c_sysflg varchar(1),
	primary key (c_cdslst_id, c_cod)
);

create table ts_moddspqry (
	c_modnum varchar(20),
	c_colnum varchar(20),
	c_colcurnam varchar(100),
	c_colenam varchar(100),
	c_cdslstid varchar(20)
);

-- 1 for a text of digits only, else 0
create function isnumeric(text) returns integer language sql immutable as
	$$ select case when $1 ~ '^[0-9]+$' then 1 else 0 end $$;

create function entsp_tscdsdtl_findByPrimaryKey(varchar, varchar)
	returns table (c_nam varchar, c_memcod varchar, c_slfdef varchar) language sql as
	$$ select d.c_nam, d.c_memcod, d.c_slfdef from ts_cdsdtl d where d.c_cdslst_id = $1 and d.c_cod = $2 $$;

create function entsp_tscdsdtl_cdsDtlGetLst(varchar)
	returns table (c_cod varchar, c_nam varchar, c_memcod varchar, c_slfdef varchar) language sql as
	$$ select d.c_cod, d.c_nam, d.c_memcod, d.c_slfdef from ts_cdsdtl d where d.c_cdslst_id = $1 order by d.c_order $$;

create function entsp_tscdsdtl_findByIdNam(varchar, varchar)
	returns table (c_slfdef varchar) language sql as
	$$ select d.c_slfdef from ts_cdsdtl d where d.c_cdslst_id = $1 and d.c_nam = $2 $$;

create function entsp_tscdsdtl_findByIdSlfdel(varchar, varchar)
	returns table (c_nam varchar) language sql as
	$$ select d.c_nam from ts_cdsdtl d where d.c_cdslst_id = $1 and d.c_slfdef = $2 $$;

-- renumbers the items of a dictionary 1, 2, 3... in their present order
create function entsp_UpdateOrderOfCdsdtl(varchar) returns void language sql as
	$$ update ts_cdsdtl d set c_order = n.c_order from (select c_cod, row_number() over (order by c_order, c_cod) as c_order
		from ts_cdsdtl where c_cdslst_id = $1) n where d.c_cdslst_id = $1 and d.c_cod = n.c_cod $$;

-- the dictionaries that the bean names
insert into ts_cdslst (c_id, c_nam, c_typ, c_mnt, c_codlen, c_namlen) values
	('0031', 'Economic property', 'S', 'Y', 0, 0),
	('0045', 'Guest source', 'S', 'Y', 0, 0),
	('0046', 'Guest industry', 'S', 'Y', 0, 0),
	('0047', 'Guest type', 'S', 'Y', 0, 0),
	('0048', 'Guest level', 'S', 'Y', 0, 0),
	('0057', 'Goods', 'S', 'Y', 0, 0);
