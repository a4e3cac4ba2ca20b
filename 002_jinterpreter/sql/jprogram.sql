-- SARM: cartridge classes stored by jedd_utils and loaded by JProcessorDBClassLoader
-- (LOAD_JCLASS_FROM_DB), keyed by binary class name.
create table tbl_nep_jprogram (
    program varchar(255) primary key,
    jclass  bytea not null
);
