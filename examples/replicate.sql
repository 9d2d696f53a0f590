-- The target tables of the README's replicate examples (PostgreSQL, which the warehouse stand-in
-- driver and the stand-in dmxjobinternal reach for jdbc:snowflake URLs).
drop table if exists rep_orders, rep_items;
create table rep_orders (id int primary key, customer varchar(20) not null, amount numeric(10,2));
create table rep_items (order_id int, line int, product varchar(20), made date, primary key (order_id, line));
