-- The example target table of the warehouse jobs of the README (Snowflake, BigQuery, Azure
-- Synapse), on the PostgreSQL behind the stand-in driver.
drop table if exists wh_items;
create table wh_items (id int primary key, name varchar(40), price numeric(10,2));
