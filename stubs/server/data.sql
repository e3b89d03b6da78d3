-- Data of the stand-in message server (stubs/server), loaded with --data: what continuous queries run on.
CREATE TABLE CITY(ID INT PRIMARY KEY, NAME VARCHAR(40), COUNTRY VARCHAR(40), POPULATION BIGINT, AREA DOUBLE);
INSERT INTO CITY VALUES(1, 'Lyon', 'France', 522000, 47.87);
INSERT INTO CITY VALUES(2, 'Porto', 'Portugal', 232000, 41.42);
INSERT INTO CITY VALUES(3, 'Gent', 'Belgium', 265000, 156.18);
INSERT INTO CITY VALUES(4, 'Bergen', 'Norway', 291000, 445.0);
INSERT INTO CITY VALUES(5, 'Graz', 'Austria', 295000, 127.58);
CREATE TABLE NOTE(ID INT PRIMARY KEY, CITY_ID INT, TEXT VARCHAR(200));
INSERT INTO NOTE VALUES(1, 1, 'Old town on two rivers');
INSERT INTO NOTE VALUES(2, 4, 'Rain most days of the year');
