-- Control server schema, served by the com.sybase stand-in (stubs/sybase): the language commands
-- of server/ControlConnection and server/Security, and the log_event call of server/EventLog.
-- Status 1 = done, 0 = failed. Class A secure data is tbl_classA_secu (classa_secu.sql).

-- Processes that installed the control exit handler, by the application name of their login.
create table tbl_ctrl_exit_handler (
    appl_name varchar(64) not null,
    installed timestamp not null default now()
);

-- Security settings per server (check_init_security); cache_flag 1 = cache secure data locally.
create table tbl_ctrl_security (
    srv_name       varchar(30) primary key,
    password       varchar(255),
    security_level int not null default 0,
    cache_flag     int not null default 0,
    audit_level    int not null default 0
);

-- Class B secure data, e.g. NE SSH credentials: name <NE>@-@<DEVICE> or <NE>,
-- value user@-@password@-@keyfile.
create table tbl_classB_secu (
    name        varchar(128) primary key,
    value       varchar(255) not null,
    description varchar(255)
);

-- System events.
create table tbl_event_log (
    event_time   timestamp not null default now(),
    appl_name    varchar(8),
    class_name   varchar(14),
    reason       varchar(80),
    flag         smallint,
    event_type   varchar(8),
    db_event_log int
);

create function install_ctrl_exit_handler() returns int language plpgsql as $$
begin
    insert into tbl_ctrl_exit_handler (appl_name) values (current_setting('application_name'));
    return 1;
end $$;

create function check_init_security(p_srv text)
        returns table(status int, password text, security_level int, cache_flag int, audit_level int)
        language plpgsql as $$
begin
    select 1, s.password, s.security_level, s.cache_flag, s.audit_level
        into status, password, security_level, cache_flag, audit_level
        from tbl_ctrl_security s where s.srv_name = p_srv;
    status := coalesce(status, 0);
    return next;
end $$;

-- p_class '0' = class A, '1' = class B.
create function get_securedata(p_name text, p_class text) returns table(status int, value text)
        language plpgsql as $$
begin
    if p_class = '0' then
        select 1, a.value into status, value from tbl_classA_secu a where a.name = p_name;
    elsif p_class = '1' then
        select 1, b.value into status, value from tbl_classB_secu b where b.name = p_name;
    end if;
    status := coalesce(status, 0);
    return next;
end $$;

-- Updates a class B entry of that name (with its description), else sets the class A entry.
create function set_securedata(p_name text, p_value text, p_desc text) returns table(status int)
        language plpgsql as $$
begin
    update tbl_classB_secu b set value = p_value, description = p_desc where b.name = p_name;
    if not found then
        insert into tbl_classA_secu (name, value) values (p_name, p_value)
            on conflict (name) do update set value = excluded.value;
    end if;
    status := 1;
    return next;
end $$;

create function log_event(p_appl varchar(8), p_class varchar(14), p_reason varchar(80), p_flag smallint,
        p_type varchar(8), p_db_event_log int) returns void language sql as $$
    insert into tbl_event_log (appl_name, class_name, reason, flag, event_type, db_event_log)
        values (p_appl, p_class, p_reason, p_flag, p_type, p_db_event_log);
$$;
