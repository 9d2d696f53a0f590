-- The example table of the README, for PostgreSQL and MariaDB.
drop table if exists items;
create table items (id int, qty bigint, price numeric(10,2), weight float, name varchar(40), made date, seen timestamp);
insert into items values (1, 10000000000, 12.50, 1.5, 'first', '2024-01-31', '2024-01-31 10:11:12');
insert into items values (2, null, 0.99, 2.25, 'second', null, '2024-02-01 00:00:00');
