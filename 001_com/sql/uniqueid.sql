-- Unique-ID high keys for the UIDHighKeyGenerator bean: SSP_uniqueid hands out the next high key
-- of a key type and counts it up. status 0 = ok, 1 = no such key type.
create table tbl_uniqueid (
    unid_type varchar(40) primary key,
    next_high int not null
);

create function SSP_uniqueid(OUT status int, p_type varchar, OUT high_key int) language plpgsql as $$
begin
    update tbl_uniqueid set next_high = next_high + 1 where unid_type = p_type
        returning next_high - 1 into high_key;
    status := case when found then 0 else 1 end;
end $$;
