-- SARM schema for the SRQ log and the info parameters that JInterp writes (Log, ParamHelper).
-- The collection types are string arrays; every function returns its status (0 = ok) as the
-- first OUT parameter.
create domain JSRQ_EVENT_ARRAY as varchar[];
create domain JEVENT_TEXT_ARRAY as varchar[];
create domain PARM_LBL_ARRAY as varchar[];
create domain PARM_VLU_ARRAY as varchar[];
create domain PARM_GRP_ARRAY as varchar[];
create domain VLU_HINT_ARRAY as varchar[];

create table tbl_srq_log (
    log_seq    bigserial primary key,
    srq_id     int not null,
    asdl_unid  int not null,
    event_type varchar(64) not null,
    event_text varchar(1024),
    log_time   timestamp not null default now()
);

create table tbl_info_parm (
    parm_seq    bigserial primary key,
    wo_id       varchar(64) not null,
    srq_id      int not null,
    csdl_seq_no int not null,
    parm_lbl    varchar(255) not null,
    parm_vlu    varchar(255),
    parm_grp    varchar(255),
    vlu_hint    varchar(8)
);

create function SSP_log(OUT status int, p_srq_id int, p_asdl_unid int, p_event varchar, p_text varchar)
        language plpgsql as $$
begin
    insert into tbl_srq_log (srq_id, asdl_unid, event_type, event_text) values (p_srq_id, p_asdl_unid, p_event, p_text);
    status := 0;
end $$;

create function SSP_log_array(OUT status int, p_srq_id int, p_asdl_unid int, p_events JSRQ_EVENT_ARRAY,
        p_texts JEVENT_TEXT_ARRAY) language plpgsql as $$
begin
    insert into tbl_srq_log (srq_id, asdl_unid, event_type, event_text)
        select p_srq_id, p_asdl_unid, e, t from unnest(p_events::varchar[], p_texts::varchar[]) with ordinality as u(e, t, n)
        order by n;
    status := 0;
end $$;

create function SSP_ins_info_parms_array(OUT status int, p_wo_id varchar, p_srq_id int, p_csdl_seq_no int,
        p_labels PARM_LBL_ARRAY, p_values PARM_VLU_ARRAY, p_groups PARM_GRP_ARRAY, p_hints VLU_HINT_ARRAY)
        language plpgsql as $$
begin
    insert into tbl_info_parm (wo_id, srq_id, csdl_seq_no, parm_lbl, parm_vlu, parm_grp, vlu_hint)
        select p_wo_id, p_srq_id, p_csdl_seq_no, l, v, g, h
        from unnest(p_labels::varchar[], p_values::varchar[], p_groups::varchar[], p_hints::varchar[])
            with ordinality as u(l, v, g, h, n)
        order by n;
    status := 0;
end $$;

create function SSP_info_parm_n_log_array(OUT status int, p_wo_id varchar, p_srq_id int, p_csdl_seq_no int,
        p_labels PARM_LBL_ARRAY, p_values PARM_VLU_ARRAY, p_groups PARM_GRP_ARRAY, p_asdl_unid int,
        p_events JSRQ_EVENT_ARRAY, p_texts JEVENT_TEXT_ARRAY, p_hints VLU_HINT_ARRAY) language plpgsql as $$
begin
    select s.status into status from SSP_log_array(p_srq_id, p_asdl_unid, p_events, p_texts) s;
    if status = 0 then
        select s.status into status
            from SSP_ins_info_parms_array(p_wo_id, p_srq_id, p_csdl_seq_no, p_labels, p_values, p_groups, p_hints) s;
    end if;
end $$;
