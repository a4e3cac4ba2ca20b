-- SARM large data storage used by com.brivanex.activation.dao.LargeDataDAO. Every function returns
-- its status as the first OUT parameter: 0 = ok, 203 = invalid argument. wo_id and srq_id link an
-- item to a work order; SSP_new_large_data leaves them empty.
create domain LD_REF_ID_ARRAY as numeric[];

create sequence seq_large_data_ref_id;

create table tbl_large_data (
    ref_id  numeric primary key,
    data    bytea not null,
    wo_id   varchar(64),
    srq_id  numeric,
    created timestamp not null default now()
);

create function SSP_new_large_data(OUT status int, INOUT p_ref_id numeric, p_data bytea) language plpgsql as $$
begin
    if p_data is null then
        status := 203;
        return;
    end if;
    p_ref_id := nextval('seq_large_data_ref_id');
    insert into tbl_large_data (ref_id, data) values (p_ref_id, p_data);
    status := 0;
end $$;

create function SSP_get_large_data(OUT status int, p_ref_id_arr LD_REF_ID_ARRAY, OUT p_cur refcursor)
        language plpgsql as $$
begin
    if p_ref_id_arr is null then
        status := 203;
        return;
    end if;
    open p_cur for select ref_id, data from tbl_large_data where ref_id = any (p_ref_id_arr::numeric[]);
    status := 0;
end $$;

create function SSP_list_large_data_id(OUT status int, OUT p_ref_id_arr LD_REF_ID_ARRAY) language plpgsql as $$
begin
    select coalesce(array_agg(ref_id order by ref_id), '{}') into p_ref_id_arr from tbl_large_data;
    status := 0;
end $$;

create function SSP_del_large_data(OUT status int, p_ref_id_arr LD_REF_ID_ARRAY) language plpgsql as $$
begin
    if p_ref_id_arr is null then
        status := 203;
        return;
    end if;
    delete from tbl_large_data where ref_id = any (p_ref_id_arr::numeric[]);
    status := 0;
end $$;

create function SSP_get_ref_id_by_wo_srq(OUT status int, OUT p_ref_id_arr LD_REF_ID_ARRAY, p_wo_id varchar,
        p_srq_id numeric default null) language plpgsql as $$
begin
    select coalesce(array_agg(ref_id order by ref_id), '{}') into p_ref_id_arr from tbl_large_data
        where wo_id = p_wo_id and (p_srq_id is null or srq_id = p_srq_id);
    status := 0;
end $$;
