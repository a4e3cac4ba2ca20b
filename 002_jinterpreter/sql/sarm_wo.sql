-- SARM work orders as the response handlers' resumeWorkOrder sees them: SAS_lock_wo locks an
-- order for a user, SAS_release_wo clears the lock and releases the order to be worked on.
create table tbl_wrk_ord (
    wo_id     varchar(80) primary key,
    wo_stat   varchar(20) not null,
    locked_by varchar(40),
    lock_msg  varchar(255),
    lock_mode varchar(1)
);

-- ret 0 = locked; 100 = no such order; 200 with status 1 = locked by another user.
create function SAS_lock_wo(OUT ret int, p_wo varchar, p_user varchar, OUT p_status int, p_msg varchar,
        p_mode varchar) language plpgsql as $$
declare
    holder varchar;
begin
    select locked_by into holder from tbl_wrk_ord where wo_id = p_wo for update;
    if not found then
        ret := 100;
        p_status := 0;
    elsif holder is not null and holder <> p_user then
        ret := 200;
        p_status := 1;
    else
        update tbl_wrk_ord set locked_by = p_user, lock_msg = p_msg, lock_mode = p_mode where wo_id = p_wo;
        ret := 0;
        p_status := 0;
    end if;
end $$;

-- ret 0 = released; 100 = no such order.
create function SAS_release_wo(p_wo varchar) returns int language plpgsql as $$
begin
    update tbl_wrk_ord set wo_stat = 'RELEASED', locked_by = null, lock_msg = null, lock_mode = null
        where wo_id = p_wo;
    if not found then
        return 100;
    end if;
    return 0;
end $$;
