create table tbl_classA_secu (name varchar(64) primary key, value varchar(255));
