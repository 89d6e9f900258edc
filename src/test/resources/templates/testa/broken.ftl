<@menu module="nosuch" path="main.xml"/>
