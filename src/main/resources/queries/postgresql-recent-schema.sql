-- Jingle call data on ua_messages, and the ua_recents view: one row a message, with its item
-- type, the outcome of a call and, on a successful call's end, its duration in seconds.
-- QUERY START:
alter table ua_messages add column if not exists jingle_sid varchar(255),
	add column if not exists jingle_action varchar(50),
	add column if not exists jingle_reason varchar(50),
	add column if not exists jingle_offline smallint;
-- QUERY END:
-- QUERY START:
create or replace view ua_recents as
select owner, buddy, ts, direction, msg, stable_id, item_type, call_condition,
	case when call_condition = 'success' then (
		select cast(floor(extract(epoch from r.ts - a.ts)) as bigint) from ua_messages a
		where a.owner = r.owner and a.jingle_sid = r.jingle_sid and a.jingle_action = 'session-accept'
		limit 1) end as duration
from (
	select m.*,
		case when jingle_sid is not null then 'call' when type = 'groupchat' then 'groupchat' else 'chat' end as item_type,
		case when jingle_sid is null then null
			when jingle_offline = 1 then 'missed'
			when jingle_reason = 'success' then 'success'
			when jingle_reason = 'cancel' then 'canceled'
			when jingle_reason is not null then 'missed' end as call_condition
	from ua_messages m) r;
-- QUERY END:
