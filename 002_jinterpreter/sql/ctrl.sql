-- CTRL schema used by JInterp: the listener port of each server.
create table tbl_listeners (
    srv_name      varchar(30) not null,
    listener_name varchar(40) not null,
    host_name     varchar(64),
    port          int,
    primary key (srv_name, listener_name)
);
