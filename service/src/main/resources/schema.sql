create table if not exists cipher_field (
    id bigint auto_increment primary key,
    mask_code varchar(128) collate utf8mb4_bin not null,
    cipher_text varchar(2048) not null,
    key_name varchar(128) not null,
    cipher_type int not null,
    create_time datetime,
    unique key uk_mask_code (mask_code)
) default charset = utf8mb4;

create table if not exists secret_key (
    id bigint auto_increment primary key,
    key_name varchar(128) not null,
    cipher_type int not null
) default charset = utf8mb4;

create table if not exists mask_code_conflict (
    id bigint auto_increment primary key,
    original varchar(1024),
    mask_code varchar(1024),
    decrypt_result varchar(4096),
    appid varchar(64),
    field_class varchar(255),
    field_name varchar(255),
    create_time datetime
) default charset = utf8mb4;

create table if not exists task (
    id bigint auto_increment primary key,
    status int
) default charset = utf8mb4;

create table if not exists app_info (
    id bigint auto_increment primary key,
    app_id varchar(64),
    app_name varchar(255)
) default charset = utf8mb4;
