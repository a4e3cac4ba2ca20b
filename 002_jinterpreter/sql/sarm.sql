-- SARM schema used by JInterp: user-defined exit types, compatible exit map and NE string
-- substitutions. A null context column matches any value.
create table tbl_user_exit_type (
    csdl_cmd       varchar(64),
    asdl_cmd       varchar(64),
    ne_vendor      varchar(64),
    tech_type      varchar(64),
    sftwr_load     varchar(64),
    user_type      varchar(40) not null,
    base_type      varchar(20) not null,
    description    varchar(255),
    search_pattern varchar(255) not null
);

create table tbl_exit_type_compat (
    user_type   varchar(40) not null,
    asdl_cmd    varchar(64),
    base_type   varchar(20) not null,
    description varchar(255)
);

create table tbl_ne_strsub (
    csdl_cmd           varchar(64),
    asdl_cmd           varchar(64),
    ne_vendor          varchar(64),
    tech_type          varchar(64),
    sftwr_load         varchar(64),
    strsub_type        varchar(40) not null,
    description        varchar(255),
    ne_str_pattern     varchar(255) not null,
    ne_replace_pattern varchar(255) not null
);

create function SSP_query_err_type(OUT status int, OUT cur refcursor, p_csdl varchar, p_asdl varchar,
        p_vendor varchar, p_tech varchar, p_sftwr varchar) language plpgsql as $$
begin
    open cur for select user_type, base_type, description, search_pattern from tbl_user_exit_type
        where coalesce(csdl_cmd, p_csdl) is not distinct from p_csdl
          and coalesce(asdl_cmd, p_asdl) is not distinct from p_asdl
          and coalesce(ne_vendor, p_vendor) is not distinct from p_vendor
          and coalesce(tech_type, p_tech) is not distinct from p_tech
          and coalesce(sftwr_load, p_sftwr) is not distinct from p_sftwr;
    status := 0;
end $$;

create function SSP_query_err_type_compat(OUT status int, OUT cur refcursor, p_user_exit varchar, p_asdl varchar)
        language plpgsql as $$
begin
    open cur for select user_type, base_type, description from tbl_exit_type_compat
        where user_type = p_user_exit and coalesce(asdl_cmd, p_asdl) is not distinct from p_asdl
        order by asdl_cmd nulls last;
    status := 0;
end $$;

create function SSP_query_ne_strsub(OUT status int, OUT cur refcursor, p_csdl varchar, p_asdl varchar,
        p_vendor varchar, p_tech varchar, p_sftwr varchar) language plpgsql as $$
begin
    open cur for select strsub_type, description, ne_str_pattern, ne_replace_pattern from tbl_ne_strsub
        where coalesce(csdl_cmd, p_csdl) is not distinct from p_csdl
          and coalesce(asdl_cmd, p_asdl) is not distinct from p_asdl
          and coalesce(ne_vendor, p_vendor) is not distinct from p_vendor
          and coalesce(tech_type, p_tech) is not distinct from p_tech
          and coalesce(sftwr_load, p_sftwr) is not distinct from p_sftwr;
    status := 0;
end $$;
